// Stand-in for @react-native-community/slider, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.reactnativecommunity.slider

class ReactSliderPackage : reactnative.EmptyReactPackage()
