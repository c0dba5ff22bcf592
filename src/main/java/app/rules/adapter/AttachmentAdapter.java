/*
 * Each tile's image is loaded by Picasso from the file's Drive media URL, with the attachment icon
 * shown while it loads and if it fails. The adapter works on the caller's list itself, so a
 * removal made here also shrinks the list its owner holds. A tap builds the URL list from the
 * whole current list and opens the viewer at the tapped file's index in it.
 */
package app.rules.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.FullScreenImageViewActivity;
import com.quavotec.pireminder.model.DriveAttachment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.api.DriveFiles;
import app.ui.AttachmentListFragment;

/**
 * The attachments of a rule as tiles with the Drive thumbnail of each file. A tap shows the rule's
 * files full screen (FullScreenImageViewActivity). In the reminder editor (AddRuleActivity) each
 * one can also be removed. The mode comes from the fragment's arguments; the callers pass 0, and
 * every mode shows the same tiles.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
    private final Context context;
    private final AttachmentListFragment fragment;
    /**
     * This is the caller's own list. remove() below edits it in place.
     */
    private final List<DriveAttachment> attachments;

    public AttachmentAdapter(Context context, AttachmentListFragment fragment, List<DriveAttachment> attachments, int mode) {
        this.context = context;
        this.fragment = fragment;
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The listeners capture the attachment, not the position, because a bound position goes
        // stale once an earlier tile is removed.
        final DriveAttachment attachment = attachments.get(position);
        Picasso.get()
                .load(fileUrl(attachment))
                .placeholder(R.drawable.ic_attachment)
                .error(R.drawable.ic_attachment)
                .into(holder.image);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URLs are rebuilt on each tap, so removals since binding are included. For
                // example, with three attachments and the second tapped, images holds three URLs
                // and position is 1.
                ArrayList<String> images = new ArrayList<>();
                for (DriveAttachment each : attachments) {
                    images.add(fileUrl(each));
                }
                context.startActivity(new Intent(context, FullScreenImageViewActivity.class)
                        .putStringArrayListExtra("images", images).putExtra("position", attachments.indexOf(attachment)));
            }
        });

        // Holders are recycled, so both branches set the visibility and the listener. Otherwise a
        // tile first bound in the editor could keep a working remove button elsewhere.
        if (!(fragment.getActivity() instanceof AddRuleActivity)) {
            holder.remove.setVisibility(View.GONE);
            holder.remove.setOnClickListener(null);
        } else {
            holder.remove.setVisibility(View.VISIBLE);
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up by equals at click time, because earlier removals
                    // shift it. It is -1 if this attachment is already gone, for example after a
                    // second tap before the rebind.
                    int index = attachments.indexOf(attachment);
                    if (index < 0) {
                        return;
                    }
                    attachments.remove(index);
                    // Only this row is announced as removed. The later rows shift up, but their
                    // listeners still find their own attachment by lookup.
                    notifyItemRemoved(index);
                }
            });
        }
    }

    // The file's content on Drive, under the Google base (DriveFiles.googleBase)
    private static String fileUrl(DriveAttachment attachment) {
        // Uri.encode escapes the file id so it stays one path segment. alt=media asks the Drive v3
        // API for the file's content rather than its metadata.
        return DriveFiles.googleBase() + "/drive/v3/files/" + Uri.encode(attachment.getFileId()) + "?alt=media";
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView remove;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.attachment_image);
            remove = itemView.findViewById(R.id.attachment_remove);
        }
    }
}
