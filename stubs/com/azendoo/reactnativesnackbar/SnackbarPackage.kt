// Stand-in for react-native-snackbar, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.azendoo.reactnativesnackbar

class SnackbarPackage : reactnative.EmptyReactPackage()
