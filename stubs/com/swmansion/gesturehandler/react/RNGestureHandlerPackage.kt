// Stand-in for react-native-gesture-handler, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.swmansion.gesturehandler.react

class RNGestureHandlerPackage : reactnative.EmptyReactPackage()
