// Stand-in for react-native-video, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.brentvatne.react

class ReactVideoPackage : reactnative.EmptyReactPackage()
