/*
 * Supplies a pager with one inflated banner view per list entry. Each page's view is also the key
 * object the pager keeps, which is why isViewFromObject compares by identity and destroyItem casts
 * the object back to a View. Images load asynchronously through the shared Picasso instance,
 * showing the theme's placeholder until they arrive.
 */
package feed.reader.app.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.djchokamusic.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import feed.reader.app.models.Banner;
import feed.reader.app.utils.ThemeUtils;

/**
 * The header banners, one page each: the image with its name; with openOnClick a click opens the
 * banner's url.
 */
public class BannerPagerAdapter extends PagerAdapter {

    private final Activity activity;
    /**
     * Held by reference, not copied; getCount reads its current size, so changes to the list need
     * notifyDataSetChanged.
     */
    private final ArrayList<Banner> banners;
    private final boolean openOnClick;

    public BannerPagerAdapter(Activity activity, ArrayList<Banner> banners, boolean openOnClick) {
        this.activity = activity;
        this.banners = banners;
        this.openOnClick = openOnClick;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Banner banner = banners.get(position);
        // Inflated with the container for its layout params but not attached, so the addView below
        // is the only attach.
        View view = LayoutInflater.from(activity).inflate(R.layout.list_item_banner, container, false);

        ImageView imageView = view.findViewById(R.id.banner_image);
        Picasso.get()
                .load(banner.getImage())
                .placeholder(ThemeUtils.getPlaceholderImage(activity))
                .into(imageView);

        TextView nameView = view.findViewById(R.id.banner_name);
        nameView.setText(banner.getName());
        // isEmpty also covers null, so a banner without a name shows only its image.
        nameView.setVisibility(TextUtils.isEmpty(banner.getName()) ? View.GONE : View.VISIBLE);

        // Without openOnClick the page gets no click listener at all.
        if (openOnClick) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThemeUtils.openUrl(activity, banner.getUrl());
                }
            });
        }

        // The pager expects instantiateItem to add the view itself; the returned view is what
        // destroyItem later receives as object.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
