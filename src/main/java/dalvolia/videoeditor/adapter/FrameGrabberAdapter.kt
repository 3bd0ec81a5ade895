package dalvolia.videoeditor.adapter

/**
 * FrameGrabberScreen keeps a field of this type that stays null; no member is used.
 */
class FrameGrabberAdapter
