// Stand-in for @react-native-community/netinfo, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.reactnativecommunity.netinfo

class NetInfoPackage : reactnative.EmptyReactPackage()
