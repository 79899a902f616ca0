// Stand-in for react-native-default-preference, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.kevinresol.react_native_default_preference

class RNDefaultPreferencePackage : reactnative.EmptyReactPackage()
