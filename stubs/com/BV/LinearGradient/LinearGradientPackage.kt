// Stand-in for react-native-linear-gradient, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.BV.LinearGradient

class LinearGradientPackage : reactnative.EmptyReactPackage()
