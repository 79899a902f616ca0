// Stand-in for @react-native-community/async-storage, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.reactnativecommunity.asyncstorage

class AsyncStoragePackage : reactnative.EmptyReactPackage()
