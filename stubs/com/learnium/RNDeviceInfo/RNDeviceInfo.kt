// Stand-in for react-native-device-info, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.learnium.RNDeviceInfo

class RNDeviceInfo : reactnative.EmptyReactPackage()
