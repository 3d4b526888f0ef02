// Stand-in for media3's MediaSource.
package androidx.media3.exoplayer.source

interface MediaSource
