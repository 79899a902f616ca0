// Stand-in for @react-native-firebase/app, a React Native plug-in of the JS UI not served here: no modules, no views.
package io.invertase.firebase.app

class ReactNativeFirebaseAppPackage : reactnative.EmptyReactPackage()
