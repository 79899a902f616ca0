// Stand-in for react-native-screens, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.swmansion.rnscreens

class RNScreensPackage : reactnative.EmptyReactPackage()
