// STAND-IN for Firebase (analytics, messaging, remote config: Google services that no machine
// here reaches): the members the app calls. Each logs what it is given (tag "Firebase").
package com.google.firebase

object Firebase
