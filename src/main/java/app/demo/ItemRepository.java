/*
 * Thin wrapper over Hba1cDao for listing, saving and deleting Hba1cEntry items, with a lazily
 * created shared instance. Ids are sent to the DAO as strings.
 */
package app.demo;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.dao.Hba1cDao;
import app.model.Hba1cEntry;

public class ItemRepository {

    private static ItemRepository instance;
    private Hba1cDao dao;

    public ItemRepository(SQLiteDatabase database, boolean isTest) {
        this.dao = new Hba1cDao(database);
    }

    public void deleteItemById(int i) {
        this.dao.deleteById(String.valueOf(i));
    }

    public List<Hba1cEntry> getAllItems(boolean isTest) {
        return this.dao.findAll(isTest);
    }

    public void saveItem(Hba1cEntry item) {
        dao.saveEntry(item);
    }

    /**
     * The first call's database decides the shared instance; later calls return it and ignore
     * their arguments. synchronized stops two threads from both creating one.
     */
    public static synchronized ItemRepository getInstance(SQLiteDatabase database, boolean isTest) {
        if (instance == null) {
            instance = new ItemRepository(database, isTest);
        }
        return instance;
    }

    public void removeItem(Hba1cEntry item) {
        this.dao.deleteById(String.valueOf(item.getId()));
    }
}
