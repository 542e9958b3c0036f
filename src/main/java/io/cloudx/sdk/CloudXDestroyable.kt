/*
 * Gives a single release contract; CloudXFullscreenAd extends it, so every full-screen ad has
 * destroy.
 */
package io.cloudx.sdk

/**
 * Something that holds ad resources until [destroy] releases them.
 */
interface CloudXDestroyable {
    fun destroy()
}
