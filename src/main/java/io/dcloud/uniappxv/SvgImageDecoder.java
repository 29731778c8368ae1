/*
 * Fresco ImageDecoder that parses the encoded image's stream as SVG and wraps the result in an
 * SvgCloseableImage. Malformed SVG yields null instead of an exception.
 */
package io.dcloud.uniappxv;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.decoder.ImageDecoder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;

import java.util.Objects;

public final class SvgImageDecoder implements ImageDecoder {
    @Override
    public final CloseableImage decode(EncodedImage encodedImage, int length, QualityInfo qualityInfo, ImageDecodeOptions options) {
        // The getClass calls reject null arguments with a NullPointerException before any parsing.
        encodedImage.getClass();
        qualityInfo.getClass();
        options.getClass();
        try {
            // requireNonNull throws if the parse result is null, so a null is never wrapped.
            return new SvgCloseableImage(Objects.requireNonNull(SVG.getFromInputStream(encodedImage.getInputStream())));
        } catch (SVGParseException ignored) {
            return null;
        }
    }
}
