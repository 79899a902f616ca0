// Stand-in for react-native-keychain, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.oblador.keychain

class KeychainPackage : reactnative.EmptyReactPackage()
