/*
 * Lets an ItemTouchHelper drag label rows up and down while every other kind of row stays put, and
 * forwards each phase of a drag to a Listener. getMovementFlags decides which rows can start a
 * drag. onMove vets each drop target and reports the move. onSelectedChanged and clearView bracket
 * the drag with onItemSelected and onItemClear.
 */
package app.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.rules.adapter.LabelListAdapter;

/**
 * Drag to reorder the label rows of a LabelListAdapter list (long press, up or down); section
 * headers stay where they are.
 */
public class LabelTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Hears a drag: its start, each step and its end.
     */
    public interface Listener {
        void onItemSelected(LabelListAdapter.LabelViewHolder viewHolder);

        void onItemClear(LabelListAdapter.LabelViewHolder viewHolder);

        void onItemMove(int fromPosition, int toPosition);
    }

    private final Listener listener;

    public LabelTouchCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows that are not label rows, such as section headers, get no flags and so can never be
        // picked up.
        if (!(viewHolder instanceof LabelListAdapter.LabelViewHolder)) {
            return 0;
        }
        // Only vertical dragging is allowed; the zero swipe flags mean no swipe gesture starts.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Refusing a target that is not a label row stops a label from taking a header's place.
        // Returning true tells ItemTouchHelper the move happened, so onItemMove must reorder the
        // adapter's data to match.
        if (!(target instanceof LabelListAdapter.LabelViewHolder)) {
            return false;
        }
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swiping is off (no swipe directions).
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag on a label row is reported; the superclass call still runs for
        // every state change.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof LabelListAdapter.LabelViewHolder) {
            listener.onItemSelected((LabelListAdapter.LabelViewHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView runs when the drag and its settle animation end, so onItemClear closes what
        // onItemSelected opened.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof LabelListAdapter.LabelViewHolder) {
            listener.onItemClear((LabelListAdapter.LabelViewHolder) viewHolder);
        }
    }
}
