// Stand-in for react-native-fingerprint-android, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.rnfingerprint

class FingerprintAuthPackage : reactnative.EmptyReactPackage()
