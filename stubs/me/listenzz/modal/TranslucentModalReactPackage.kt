// Stand-in for react-native-translucent-modal, a React Native plug-in of the JS UI not served here: no modules, no views.
package me.listenzz.modal

class TranslucentModalReactPackage : reactnative.EmptyReactPackage()
