package model;

/**
 * What a meter says about its memory (the 0x2B reply): the newest index, the storage number, how
 * many records can be read and the index of the last one.
 */
public class RecordPage {
   private final int pageIndex;
   private final int total;
   private final int count;
   private final int lastIndex;

   public RecordPage(int pageIndex, int total, int count, int lastIndex) {
      this.pageIndex = pageIndex;
      this.total = total;
      this.count = count;
      this.lastIndex = lastIndex;
   }

   public int getPageIndex() {
      return pageIndex;
   }

   public int getTotal() {
      return total;
   }

   public int getCount() {
      return count;
   }
}
