// Stand-in for react-native-fs, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.rnfs

class RNFSPackage : reactnative.EmptyReactPackage()
