/*
 * Checks LabelDao against a fresh SQLite database from DatabaseHelper, run under the plain
 * Application. Labels made by the label helper are added and read back by uuid or server id.
 * attrRows counts a label's rows in label_attrs, where the color is stored. The tests fix how -1
 * and null server ids read back, how updates replace attributes but keep the server id, how
 * deleted labels are filtered, and how deletes clean up attribute rows.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db2.DatabaseHelper;

import com.quavotec.pireminder.model.Label;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LabelDaoTest {

    private SQLiteDatabase db;
    private LabelDao dao;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        dao = new LabelDao(db);
    }

    /**
     * Builds an unsaved label with name, uuid and server id; a null server id is passed straight
     * through.
     */
    private static Label label(String name, String uuid, Long serverId) {
        Label label = new Label();
        label.setName(name);
        label.setUUId(uuid);
        label.setServerId(serverId);
        return label;
    }

    /**
     * Counts the label_attrs rows whose label column equals the given local id.
     */
    private int attrRows(long labelId) {
        try (Cursor c = db.rawQuery("SELECT count(1) FROM label_attrs WHERE label = ?", new String[]{labelId + ""})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void addLabelSetsTheIdAndStoresFieldsAndAttributes() {
        Label label = label("Work", "u-1", 42L);
        label.setColor("#E91E63");
        label.setPinned();
        label.setSocial(1);
        label.setLastUpdated(1000L);

        long id = dao.addLabel(label);

        // addLabel returns the new local id and also sets it on the label; the label is then found
        // again by server id 42.
        assertEquals(Long.valueOf(id), label.getId());
        Label read = dao.findByServerId(42L);
        assertEquals(Long.valueOf(id), read.getId());
        assertEquals("Work", read.getName());
        assertEquals("u-1", read.getUUId());
        assertEquals("#E91E63", read.getColor());
        assertTrue(read.isPinned());
        assertEquals(1, read.getSocial());
        assertEquals(1000L, read.getLastUpdated());
        assertEquals(Long.valueOf(42L), read.getServerId());
    }

    @Test
    public void aLabelNotUploadedReadsBackWithoutServerId() {
        dao.addLabel(label("Home", "u-2", -1L));

        // A stored -1 reads back as a null server id, and existsByServerId does not match it.
        assertNull(dao.getLabelByUuid("u-2").getServerId());
        assertFalse(dao.existsByServerId(-1L));
    }

    @Test
    public void existsByServerIdIgnoresNullAndZero() {
        dao.addLabel(label("Home", "u-2", 5L));

        assertTrue(dao.existsByServerId(5L));
        assertFalse(dao.existsByServerId(6L));
        assertFalse(dao.existsByServerId(null));
        // Null and 0 give false even though no label was stored with either.
        assertFalse(dao.existsByServerId(0L));
    }

    @Test
    public void updateByIdReplacesFieldsAndAllAttributes() {
        Label label = label("Work", "u-1", 42L);
        label.setColor("#E91E63");
        label.setPinned();
        dao.addLabel(label);

        Label changed = label("Office", "u-1", null);
        changed.setId(label.getId());
        changed.setColor("#3F51B5");
        dao.updateById(changed);

        Label read = dao.getLabelByUuid("u-1");
        assertEquals("Office", read.getName());
        assertEquals("#3F51B5", read.getColor());
        // The change was never pinned, so pinned reads back false: updateById replaces the
        // attributes instead of merging them.
        assertFalse(read.isPinned());
        // The server id is not part of an update.
        assertEquals(Long.valueOf(42L), read.getServerId());
    }

    @Test
    public void updateByServerIdWritesAttributesUnderTheStoredLocalId() {
        Label label = label("Work", "u-1", 42L);
        label.setColor("#E91E63");
        dao.addLabel(label);

        // A label from the server carries the server's id, not the local one.
        Label fromServer = label("Work", "u-1", 42L);
        // The id is set to the server's 42, which differs from the local id addLabel assigned.
        fromServer.setId(42L);
        fromServer.setColor("#3F51B5");
        dao.updateByServerId(fromServer);

        assertEquals("#3F51B5", dao.findByServerId(42L).getColor());
        // The row is matched by server id, and its attribute is written under the stored local id,
        // not under 42.
        assertEquals(0, attrRows(42L));
        assertEquals(1, attrRows(label.getId()));
    }

    @Test
    public void getLabelsLeavesOutDeletedLabelsUnlessAsked() {
        Label kept = label("A", "u-a", null);
        Label deleted = label("B", "u-b", null);
        dao.addLabel(kept);
        dao.addLabel(deleted);

        // Marking a label deleted keeps its row; only getLabels(false) and getCount leave it out.
        dao.updateDeleted(deleted.getId(), 1);

        List<Label> visible = dao.getLabels(false);
        assertEquals(1, visible.size());
        assertEquals("A", visible.get(0).getName());
        assertEquals(2, dao.getLabels(true).size());
        // The deleted label is expected second, after the one added first.
        assertTrue(dao.getLabels(true).get(1).isDeleted());
        assertEquals(1, dao.getCount());
    }

    @Test
    public void updateServerIdWithNullMarksTheLabelNotUploaded() {
        Label label = label("A", "u-a", 9L);
        dao.addLabel(label);

        // Passing null clears the server id, so the label reads back as not uploaded.
        dao.updateServerId(label.getId(), null);

        assertFalse(dao.existsByServerId(9L));
        assertNull(dao.getLabelByUuid("u-a").getServerId());
    }

    @Test
    public void updateLastUpdatedByIdAndByServerId() {
        Label first = label("A", "u-a", 1L);
        Label second = label("B", "u-b", 2L);
        dao.addLabel(first);
        dao.addLabel(second);

        dao.updateLastUpdated(first.getId(), 500L);
        // One timestamp is set through the local id and the other through the server id; both are
        // read back by uuid.
        dao.updateLastUpdatedByServerId(2L, 700L);

        assertEquals(500L, dao.getLabelByUuid("u-a").getLastUpdated());
        assertEquals(700L, dao.getLabelByUuid("u-b").getLastUpdated());
    }

    @Test
    public void unknownUuidOrServerIdFindsNothing() {
        assertNull(dao.getLabelByUuid("nope"));
        // A null uuid returns null.
        assertNull(dao.getLabelByUuid(null));
        assertNull(dao.findByServerId(3L));
    }

    @Test
    public void deleteByIdRemovesTheLabelAndItsAttributesOnly() {
        Label gone = label("A", "u-a", null);
        gone.setColor("#000000");
        Label kept = label("B", "u-b", null);
        kept.setColor("#FFFFFF");
        dao.addLabel(gone);
        dao.addLabel(kept);

        dao.deleteById(gone.getId());

        assertNull(dao.getLabelByUuid("u-a"));
        // Deleting a label also removes its attribute rows while the other label keeps its color.
        assertEquals(0, attrRows(gone.getId()));
        assertEquals("#FFFFFF", dao.getLabelByUuid("u-b").getColor());
    }

    @Test
    public void deleteAllEmptiesLabelsAndAttributes() {
        Label label = label("A", "u-a", null);
        label.setColor("#000000");
        dao.addLabel(label);

        dao.deleteAll();

        assertEquals(0, dao.getLabels(true).size());
        // After deleteAll even the deleted-flag view is empty, and no attribute row for the label
        // remains.
        assertEquals(0, attrRows(label.getId()));
    }
}
