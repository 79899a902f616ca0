// Stand-in for lottie-react-native, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.airbnb.android.react.lottie

class LottiePackage : reactnative.EmptyReactPackage()
