public final class IntList {
   private int[] items;
   private int size = 0;
   private int capacity = 16;
   private int growStep = 16;   
   
   /**
    * Grows by growStep, or straight to to_add if that is larger. For example, capacity 16 and
    * to_add 17 gives 32. Only the first size entries are copied.
    */
   public final void ensureCapacity(int to_add)
   {
	   if(to_add > capacity)
	   {
		   capacity += growStep;
		   
		   if(to_add > capacity) {
			   capacity = to_add;
		   }
		   
		   int[] new_list = new int[capacity];
		   
		   for(int i=0; i < size; i++)
		   {
			   new_list[i] = items[i];
		   }
		   
		   items = new_list;
	   } // else; already has room	   
   }
   
   public IntList() {
       items = new int[capacity];          
   }

   public final void add(int i) {

	   ensureCapacity(size+1);	   

	   items[size++] = i;
   }
   
   public final int get(int i) { return items[i]; }
   public final int first() { return items[0]; }
  
   /**
    * Keeps the array and capacity; old values stay until overwritten.
    */
   public final void clear() { size = 0; }
   
   public final void removeAt(int i)
   {
	   // Shifts later entries left, keeping their order.
	   for(int k=i+1; k < size; k ++)
	   {
		   items[k-1] = items[k];
	   }
	   
	   size--;
   }
   
   public final void set(int val, int index){ items[index] = val; }
   public final int size() { return size; }
}
