/*
 * Derives every style's properties from the digits in its enum constant's name. It splits the
 * constants, in declaration order, into two fixed arrays: the ordinary styles and the templates.
 * An array index is the position a list shows, so position 0 of allStyles is filter_1 and position
 * 0 of thanksgivingStyles is filter_301. Preview and icon addresses are built from the server base
 * URL and the style id.
 */
package com.prinetro.style_transfer.data;

import android.graphics.RectF;

import com.prinetro.style_transfer.MainApplication;

import java.util.ArrayList;
import java.util.List;

import photo.edit.style.transfer.R;

/**
 * The styles the style server offers. Each constant's number is its style id on the server:
 * 1-36, 101-115 and 201-278 are the "All" styles, 301-314 the Thanksgiving templates, which frame
 * the photo with an overlay image from the assets.
 */
public class FilterCatalog {

    public enum StyleItem {
        filter_1, filter_2, filter_3, filter_4, filter_5, filter_6, filter_7, filter_8, filter_9,
        filter_10, filter_11, filter_12, filter_13, filter_14, filter_15, filter_16, filter_17,
        filter_18, filter_19, filter_20, filter_21, filter_22, filter_23, filter_24, filter_25,
        filter_26, filter_27, filter_28, filter_29, filter_30, filter_31, filter_32, filter_33,
        filter_34, filter_35, filter_36, filter_101, filter_102, filter_103, filter_104,
        filter_105, filter_106, filter_107, filter_108, filter_109, filter_110, filter_111,
        filter_112, filter_113, filter_114, filter_115, filter_201, filter_202, filter_203,
        filter_204, filter_205, filter_206, filter_207, filter_208, filter_209, filter_210,
        filter_211, filter_212, filter_213, filter_214, filter_215, filter_216, filter_217,
        filter_218, filter_219, filter_220, filter_221, filter_222, filter_223, filter_224,
        filter_225, filter_226, filter_227, filter_228, filter_229, filter_230, filter_231,
        filter_232, filter_233, filter_234, filter_235, filter_236, filter_237, filter_238,
        filter_239, filter_240, filter_241, filter_242, filter_243, filter_244, filter_245,
        filter_246, filter_247, filter_248, filter_249, filter_250, filter_251, filter_252,
        filter_253, filter_254, filter_255, filter_256, filter_257, filter_258, filter_259,
        filter_260, filter_261, filter_262, filter_263, filter_264, filter_265, filter_266,
        filter_267, filter_268, filter_269, filter_270, filter_271, filter_272, filter_273,
        filter_274, filter_275, filter_276, filter_277, filter_278, filter_301, filter_302,
        filter_303, filter_304, filter_305, filter_306, filter_307, filter_308, filter_309,
        filter_310, filter_311, filter_312, filter_313, filter_314;

        private int number() {
            // Parses the digits after "filter_", so filter_214 gives 214. Every method below rests
            // on this, so each constant must keep that naming.
            return Integer.parseInt(name().substring("filter_".length()));
        }

        public String getTitle() {
            // filter_305 is a template and gets "Frame 5"; filter_36 gets "Style 36".
            return isTemplate() ? "Frame " + (number() - 300) : "Style " + number();
        }

        public int getStyleId() {
            return number();
        }

        public boolean isTemplate() {
            return number() > 300;
        }

        /**
         * Where the photo sits, in fractions of the frame: odd templates keep a caption band below
         * the photo, even ones a band above it.
         */
        public RectF getTableRect() {
            // Either way the photo rect is 0.8 of the frame wide and 0.68 tall. On a 720x900
            // frame, filter_301 puts the photo at 72..648 across and 72..684 down, and filter_302
            // at 72..648 across and 216..828 down.
            return number() % 2 == 1 ? new RectF(0.1f, 0.08f, 0.9f, 0.76f) : new RectF(0.1f, 0.24f, 0.9f, 0.92f);
        }

        /**
         * The overlay covers the whole frame.
         */
        public RectF getTemplateFrame() {
            return new RectF(0, 0, 1f, 1f);
        }

        public String getTemplateStyle() {
            // filter_301 gives "template/thanksgiving_1.png" and filter_314 gives
            // "template/thanksgiving_14.png"; only template numbers lie above 300.
            return "template/thanksgiving_" + (number() - 300) + ".png";
        }

        /**
         * Height over width of a template's frame.
         */
        public float getFrameRatio() {
            // The value is the same for every item, template or not, so a frame 576 wide is 720
            // tall.
            return 1.25f;
        }
    }

    /**
     * The counts follow the id ranges: 36 + 15 + 78 = 129 ordinary styles, and 301-314 give 14
     * templates.
     */
    public static final StyleItem[] allStyles = select(false);
    public static final StyleItem[] thanksgivingStyles = select(true);

    private static StyleItem[] select(boolean templates) {
        List<StyleItem> items = new ArrayList<>();
        for (StyleItem item : StyleItem.values()) {
            if (item.isTemplate() == templates) {
                items.add(item);
            }
        }
        return items.toArray(new StyleItem[0]);
    }

    public static String getPreview(StyleItem item) {
        // Needs MainApplication's instance, so it works only once the application exists. Style 7
        // gives the base URL followed by "preview/7.jpg".
        return MainApplication.getInstance().getString(R.string.style_server_url) + "preview/" + item.getStyleId() + ".jpg";
    }

    public static String getIcon(StyleItem item) {
        return MainApplication.getInstance().getString(R.string.style_server_url) + "icon/" + item.getStyleId() + ".jpg";
    }
}
