// Stand-in for react-native-haptic-feedback, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.mkuczera

class RNReactNativeHapticFeedbackPackage : reactnative.EmptyReactPackage()
