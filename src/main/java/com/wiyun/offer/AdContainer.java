/*
 * Builds one offer's horizontal row from the Offer's icon bitmap, name, description and down icon.
 * The banner later calls setBanner to hide the description or the down icon by its flags, and
 * setTextColor to tint both texts.
 */
package com.wiyun.offer;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wiyun.offer.model.Offer;

/**
 * The view of one offer in a banner: its icon, its name over its description (the points line),
 * and its down icon.
 */
public class AdContainer extends LinearLayout {
    private final Offer offer;
    private final TextView name;
    private final TextView description;
    private final ImageView downIcon;

    public AdContainer(Context context, Offer offer) {
        super(context);
        this.offer = offer;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        final ImageView icon = new ImageView(context);
        icon.setImageBitmap(offer.getIconBitmap());
        addView(icon);

        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        name = new TextView(context);
        name.setText(offer.getName());
        texts.addView(name);
        description = new TextView(context);
        description.setText(offer.getDescription());
        texts.addView(description);
        // Width 0 with weight 1 lets the text column take all the width left between the two
        // icons, so a long name can't push the down icon out.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        downIcon = new ImageView(context);
        downIcon.setImageBitmap(offer.getDownIcon());
        addView(downIcon);
    }

    public Offer getOffer() {
        return offer;
    }

    public void setBanner(OfferBanner banner) {
        // GONE rather than INVISIBLE, so a hidden line or icon takes no space in the row.
        description.setVisibility(banner.isHidePoints() ? GONE : VISIBLE);
        downIcon.setVisibility(banner.isHideDownIcon() ? GONE : VISIBLE);
    }

    public void setTextColor(int color) {
        name.setTextColor(color);
        description.setTextColor(color);
    }
}
