/*
 * Lists the camera protocol variants that a connected device may use.
 */
package com.example.dashcam.model

enum class CameraProtocol {
    ALLWINNER_V535, ALLWINNER_LEGACY, ALLWINNER_V3, HISILICON_HISNET,
    HISILICON_V200, HISILICON_HI3510, NOVATEK, MSTAR, YIZHI, GP,
}
