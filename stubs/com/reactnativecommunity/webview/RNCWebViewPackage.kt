// Stand-in for react-native-webview, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.reactnativecommunity.webview

class RNCWebViewPackage : reactnative.EmptyReactPackage()
