// Stand-in for the Kfilter library's filters (served nowhere; the real ones are GL shaders). Each
// is the plain ffmpeg video filter for its look.
package com.isaacudy.kfilter.filters

import com.isaacudy.kfilter.BaseKfilter

/** No saturation, so red, green and blue are equal. */
class GrayscaleFilter : BaseKfilter("hue=s=0")

/** The usual sepia mix: every colour becomes a shade of brown. */
class SepiaFilter : BaseKfilter("colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131")

/** Four levels per channel. */
class PosterizeFilter : BaseKfilter(
    "lutrgb=r=trunc(val/64)*64+32:g=trunc(val/64)*64+32:b=trunc(val/64)*64+32")

/** More red and yellow, less blue. */
class WarmFilter : BaseKfilter("colorbalance=rs=.15:gs=.05:bs=-.15:rm=.15:gm=.05:bm=-.15:rh=.1:bh=-.1")

/** Rocks the picture back and forth by up to 0.05 radians, once a second. */
class WobbleFilter : BaseKfilter("rotate=0.05*sin(2*PI*t)")
