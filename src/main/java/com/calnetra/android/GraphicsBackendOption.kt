/*
 * Rendering backends, each pairing a string value with display label.
 */
package com.calnetra.android

enum class GraphicsBackendOption(val envValue: String, val label: String) {
    OPENGLES("opengles", "OpenGL ES 3.2"),
    VULKAN("vulkan", "Vulkan (Hardware)"),
    CPU("cpu", "CPU Software")
}
