// Stand-in for @react-native-firebase/analytics, a React Native plug-in of the JS UI not served here: no modules, no views.
package io.invertase.firebase.analytics

class ReactNativeFirebaseAnalyticsPackage : reactnative.EmptyReactPackage()
