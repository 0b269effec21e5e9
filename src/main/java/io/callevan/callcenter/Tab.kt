package io.callevan.callcenter

/** The app's tabs with their display labels. */
enum class Tab(val label: String) { Contacts("Contacts"), Calls("Calls"), Settings("Settings") }
