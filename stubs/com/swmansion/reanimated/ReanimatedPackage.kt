// Stand-in for react-native-reanimated, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.swmansion.reanimated

class ReanimatedPackage : reactnative.EmptyReactPackage()
