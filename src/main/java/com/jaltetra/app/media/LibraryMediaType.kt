/*
 * Distinguishes the two library media kinds, photos and videos.
 */
package com.jaltetra.app.media

enum class LibraryMediaType { Photo, Video }
