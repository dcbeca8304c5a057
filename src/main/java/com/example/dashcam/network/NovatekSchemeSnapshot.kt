package com.example.dashcam.network

import kotlin.jvm.internal.Ref

internal suspend inline fun NovatekScheme.snapshotMenus(
    rawMenu: Ref.ObjectRef<String?>,
    messages: MutableList<String>
): Map<Int, CameraMenuEntry> {
    // Stored before the resolution read and parsing, so the caller keeps the raw reply even if a
    // later step throws.
    rawMenu.element = get(
        command = 3031
    )
    val resolution = partial(
        messages = messages,
        message = "Resolution choices could not be read.",
        read = { get(command = 3030) }
    )
    return NovatekProtocol.menu(
        json = rawMenu.element,
        resolutionJson = resolution
    )
}

internal suspend inline fun NovatekScheme.snapshotStates(
    rawStatus: Ref.ObjectRef<String?>
): Map<Int, Int> {
    // Stored before parsing, so the raw reply survives a parse failure.
    rawStatus.element = get(
        command = 3014
    )
    return NovatekProtocol.statuses(
        json = rawStatus.element
    )
}
