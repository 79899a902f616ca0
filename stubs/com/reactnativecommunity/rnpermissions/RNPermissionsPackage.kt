// Stand-in for react-native-permissions, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.reactnativecommunity.rnpermissions

class RNPermissionsPackage : reactnative.EmptyReactPackage()
