package com.calbetix.pad

/** The pages of the Settings sheet. */
enum class SettingsPage { Main, Forget, Shortcuts }
