// Stand-in for @react-native-firebase/crashlytics, a React Native plug-in of the JS UI not served here: no modules, no views.
package io.invertase.firebase.crashlytics

class ReactNativeFirebaseCrashlyticsPackage : reactnative.EmptyReactPackage()
