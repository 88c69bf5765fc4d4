/*
 * What the face engine found for one face of an image: index is its place in the detection's
 * lists. ApplyEffectHelper.getFaceDataList fills the parts it is asked for; the others keep
 * empty engine objects (a zero rect, no points, a level pose, a closed mouth).
 */
package app.face

import com.torletro.youcammakeup.jniproxy.UIFaceAlignmentData
import com.torletro.youcammakeup.jniproxy.UIFaceMetadata
import com.torletro.youcammakeup.jniproxy.UIFaceRect
import com.torletro.youcammakeup.jniproxy.UIMakeupLiveFaceAlignData
import com.torletro.youcammakeup.jniproxy.UIPose

class FaceData(val index: Int) {
    var rect = UIFaceRect()
    var metadata = UIFaceMetadata()
    var alignment = UIFaceAlignmentData()
    var liveAlignment = UIMakeupLiveFaceAlignData()
    var pose = UIPose()
    var mouthState = MouthState()

    /** The size of the face box. */
    val size: Size
        get() = Size(rect.right - rect.left, rect.bottom - rect.top)

    /** What the engine tells of the face beyond its box: its flag is the open mouth. */
    fun faceInfo(): MouthState = mouthState

    fun setFlags(flags: FaceFlags) {
        mouthState = flags
    }

    open class MouthState {
        var isMouthOpen = false

        fun flag(): Boolean = isMouthOpen
    }

    /**
     * The flag the older plugins read from the engine for a face's box: the engine's one such
     * flag is its open mouth (CUIVenusPhoto.detectOpenMouth).
     */
    class FaceFlags : MouthState() {
        fun setFrontal(flag: Boolean) {
            isMouthOpen = flag
        }
    }

    class Size(private val width: Int, private val height: Int) {
        fun width(): Int = width

        fun height(): Int = height
    }
}
