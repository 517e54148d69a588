/*
 * Loads a table into an AnimNode from a stream, after the base node's fields. Two shorts give the
 * column count and then the row count. Each column follows as a name string, a type string and
 * then that column's value for every row, so cells fill column by column into row arrays made up
 * front. Each row array holds one boxed value per column.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TypedTable extends AnimNode{
    private Vector rows = new Vector();
    private Vector columns = new Vector();

    public final void load(DataInputStream distream, int version) throws IOException{
        super.load(distream, version);

        // Reloading drops any earlier table instead of adding to it.
        this.columns.removeAllElements();
        this.rows.removeAllElements();

        int columnCount = distream.readShort();
        int rowCount = distream.readShort(); 

        // Rows exist before any column is read, so each column loop can fill its cell in every
        // row.
        for(int k = 0 ; k < rowCount;k++) {
            Object[] row = new Object[columnCount];
            this.rows.addElement(row);
        }

        for(int i = 0;i < columnCount;i++) {
            // Slot 0 holds the first string read and slot 1 the type name checked below.
            Object[] column = new Object[2];
            column[0] = distream.readUTF();
            column[1] = distream.readUTF();
            this.columns.addElement(column);
            String type = (String) column[1];

            // With 3 rows and type "int", three ints are read, one for column i of each row.
            for(int j = 0 ;j <rowCount;j++) {
                Object[] row = (Object[]) this.rows.elementAt(j);
                if( "String".equals(type)) {
                    row[i] = distream.readUTF();
                }else if("byte".equals(type)) {
                    row[i] = new Byte(distream.readByte());
                }else if( "short".equals(type)) {
                    row[i] = new Short(distream.readShort()); 
                }else if( "int".equals(type)) {
                    row[i] = new Integer(distream.readInt());
                }else if( "boolean".equals(type)) {
                    // Any other type name reads nothing and leaves that column's cells null.
                    row[i] = new Boolean(distream.readBoolean());
                }
            }
        }
    }

}
