/*
 * Handles the image-specific attributes src, mode, fade-show and lazy-load by queuing a task
 * through setPropTaskToRender; the task pushes the value to the native image view. Each apply
 * helper does nothing when the native view is not a UniNativeImageView.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.ElementBase

class UniImageElementImpl() : ElementBase(), UniImageElement {

    override fun setAttrProp(key: String, value: Any?): Boolean {
        // The four image keys are reported as handled at once, even though the work is only
        // queued. Other keys go to the base class.
        return when (key) {
            "src" -> {
                setPropTaskToRender {
                    applySrc(this, value);
                }
                true;
            };
            "mode" -> {
                setPropTaskToRender {
                    applyMode(this, value);
                }
                true;
            }
            
            "fade-show" -> {
                setPropTaskToRender {
                    applyFadeShow(this, value);
                }
                true;
            }
            
            "lazy-load" -> {
                setPropTaskToRender {
                    applyLazyLoad(this, value);
                }
                true;
            }
            
            else -> {
                super.setAttrProp(key, value)
            }
        }
    }
    
    companion object {
        /**
         * Ignores a value that is not a String, so a null src leaves the current image in place.
         */
        private fun applySrc(self: UniImageElementImpl, value: Any?) {
            val imageView = self.getNativeView() as? UniNativeImageView;
            if (imageView != null) {
                val src = value as? String;
                if (src != null) {
                    imageView.src(src);
                }
            }
        }
        
        /**
         * Only a real Boolean is applied; other values, including strings, are dropped.
         */
        private fun applyFadeShow(self: UniImageElementImpl, value: Any?) {
            val imageView = self.getNativeView() as? UniNativeImageView;
            if (imageView != null) {
                val show = value as? Boolean;
                if (show != null) {
                    imageView.fadeShow(show);
                }
            }
        }
        private fun applyLazyLoad(self: UniImageElementImpl, value: Any?) {
            val imageView = self.getNativeView() as? UniNativeImageView;
            if (imageView != null) {
                val show = value as? Boolean;
                if (show != null) {
                    imageView.lazyLoad(show);
                }
            }
        }
    
        /**
         * Unlike the other helpers, mode passes any value, including null, to
         * UniImageModeType.from.
         */
        private fun applyMode(self: UniImageElementImpl, value: Any?) {
            val imageView = self.getNativeView() as? UniNativeImageView;
            if (imageView != null) {
                imageView.mode(UniImageModeType.from(value));
            }
        }
    }

}
