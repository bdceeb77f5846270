/*
 * Adapts a list of VideoItemData to RecyclerView rows inflated from a layout id the caller
 * supplies. Each bound row's video box is sized to the window width and to the window height minus
 * navbarH. Its title comes from the item, its person text gets an "@" prefix, and its play button
 * background is drawn partly transparent.
 */
package com.torrelia.lrpg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torrelia.lrpg.utils.UIUtils;

import java.util.List;

//-------------------------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------------------------
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private List<VideoItemData> mList;
    private LayoutInflater mLayout;
    private int layout;
    private Context context;
    /**
     * The window size is read once in the constructor, and every row uses those stored values.
     */
    private int winW,winH,navbarH;
    //----------------------------------------------------------------------------------------------
    public VideoAdapter(Context context,List<VideoItemData> list, int viewId , int navbarH) {
        this.context = context;
        this.mLayout = LayoutInflater.from(context);
        this.layout = viewId;
        this.mList = list;
        this.winW = UIUtils.winWidth();
        this.winH = UIUtils.winHeight();
        this.navbarH = navbarH;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayout.inflate(layout, null);
        return  new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The cast requires vv_box to sit inside a RelativeLayout in the row layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.vv_box.getLayoutParams();
        params.width = winW;
        params.height = winH - navbarH;
        holder.vv_box.setLayoutParams(params);

        VideoItemData item = mList.get(position);
        // Text stays in recycled holders, so the prefix is added only when no "@" is present;
        // without this check, each rebind would add another "@".
        if(!(holder.person.getText().toString().indexOf("@") >= 0)) holder.person.setText("@"+holder.person.getText());
        holder.title.setText(item.itemTitle);
        // An alpha of 100 out of 255 makes the play button background about 39 percent opaque.
        holder.btnPlay.getBackground().setAlpha(100);
    }
    @Override
    public int getItemCount() {
        // mList must not be null, since its size is read directly.
        return mList.size();
    }

    //----内部类----
    class ViewHolder extends RecyclerView.ViewHolder{
        private final RelativeLayout vv_box;
        private final VideoView vv;
        private final TextView person;
        private final TextView title;
        private final ImageView btnPlay;
        public ViewHolder(View itemView){
            super(itemView);
            vv_box = itemView.findViewById(R.id.vv_box);
            vv = itemView.findViewById(R.id.vv_item);
            person = itemView.findViewById(R.id.vv_person);
            title = itemView.findViewById(R.id.vv_title);
            btnPlay = itemView.findViewById(R.id.fv_item_play);
        }
    }
}
