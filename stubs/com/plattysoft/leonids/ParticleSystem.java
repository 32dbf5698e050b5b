// Stand-in for Leonids' com.plattysoft.leonids.ParticleSystem (a particle effect drawn over a
// layout): a plain stand-in; it keeps its settings and draws no particles.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

public class ParticleSystem {
    private boolean mEmitting;

    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive, ViewGroup parentView) {
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        return this;
    }

    public void emit(int emitterX, int emitterY, int particlesPerSecond) {
        // Sets a flag only; Leonids would start drawing particles over the parent view.
        mEmitting = true;
    }

    public void cancel() {
        mEmitting = false;
    }
}
