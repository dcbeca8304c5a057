/*
 * Defines the four route states that RouteState.status can hold.
 */
package com.example.dashcam.network

enum class RouteStatus { DISCONNECTED, WAITING_FOR_WIFI, AVAILABLE, LOST }
