package com.example.dashcam.network

/**
 * Thin alias; all menu parsing is delegated to MstarProtocol.menus.
 */
internal fun settingsMenus(menuText: String): List<MstarProtocol.Menu> = MstarProtocol.menus(menuText)
