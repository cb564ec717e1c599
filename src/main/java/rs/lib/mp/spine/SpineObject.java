package rs.lib.mp.spine;

import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.SkeletonAttachment;
import core.Logger;
import java.util.HashMap;

/**
 * A spine skeleton with its animation state. Written in Java so that callers can use both
 * getState() and state.
 */
public class SpineObject {
    private final Skeleton skeleton;
    private final AnimationState animationState;
    private final SpineAnimationState state;
    private final HashMap<String, Attached> attached = new HashMap<>();
    private boolean playing = false;

    public SpineObject(SkeletonData data) {
        skeleton = new Skeleton(data);
        animationState = new AnimationState(new AnimationStateData(data));
        state = new SpineAnimationState(animationState, data);
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public SpineAnimationState getState() {
        return state;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setAlpha(float alpha) {
        skeleton.getColor().a = alpha;
    }

    /**
     * Plays the clip on the track now, or with done set, queues it after the track's current clip.
     */
    public SpineTrackEntry setAnimation(int trackId, String name, boolean loop, boolean done) {
        return done ? state.addAnimation(trackId, name, loop, 0f) : state.setAnimation(trackId, name, loop);
    }

    /**
     * Advances the animations by dt seconds while playing, poses the skeleton and places the
     * attached skeletons.
     */
    public void update(float dt) {
        float step = playing ? dt : 0f;
        animationState.update(step);
        animationState.apply(skeleton);
        skeleton.updateWorldTransform();
        for (Attached a : attached.values()) {
            a.place(step);
        }
    }

    /**
     * Shows the child's skeleton on the slot, following the bone at offset (x, y), turned by
     * angBias degrees, scaled by scale * (sx, sy), and fading in over mixDuration seconds.
     */
    public void attachSkeletonToSlot(String slotName, String boneName, float scale, float angBias, float sx,
                                     float sy, float x, float y, float mixDuration, SpineObject child) {
        Slot slot = skeleton.findSlot(slotName);
        if (slot == null) {
            Logger.INSTANCE.warning("SpineObject.attachSkeletonToSlot() no slot \"" + slotName + "\"");
            return;
        }
        SkeletonAttachment attachment = new SkeletonAttachment(slotName);
        attachment.setSkeleton(child.skeleton);
        slot.setAttachment(attachment);
        Attached a = new Attached(skeleton.findBone(boneName), child.skeleton, scale, angBias, sx, sy, x, y, mixDuration);
        attached.put(slotName, a);
        a.place(0f);
    }

    public void removeSkeletonFromSlot(String slotName) {
        Slot slot = skeleton.findSlot(slotName);
        if (slot != null) slot.setAttachment(null);
        attached.remove(slotName);
    }

    private static class Attached {
        final Bone bone;
        final Skeleton child;
        final float scale, angBias, sx, sy, x, y, mixDuration;
        float time = 0f;

        Attached(Bone bone, Skeleton child, float scale, float angBias, float sx, float sy, float x, float y,
                 float mixDuration) {
            this.bone = bone;
            this.child = child;
            this.scale = scale;
            this.angBias = angBias;
            this.sx = sx;
            this.sy = sy;
            this.x = x;
            this.y = y;
            this.mixDuration = mixDuration;
        }

        void place(float dt) {
            time += dt;
            if (bone != null) {
                child.setPosition(bone.getWorldX() + x, bone.getWorldY() + y);
                child.getRootBone().setRotation(bone.getWorldRotationX() + angBias);
            }
            child.setScale(scale * sx, scale * sy);
            child.getColor().a = mixDuration > 0f ? Math.min(1f, time / mixDuration) : 1f;
            child.updateWorldTransform();
        }
    }
}
