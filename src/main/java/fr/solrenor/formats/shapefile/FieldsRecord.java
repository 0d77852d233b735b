/*
 * Holds one record's flag byte and its field values in field order. DbfFile fills the values, and
 * DbfFile.write turns each record back into bytes with toBytes.
 */
package fr.solrenor.formats.shapefile;

public class FieldsRecord
{
  byte valid = 0x20;
  Object[] valeurs;

  FieldsRecord()
  {
  }

  public FieldsRecord(int nbChamps)
  {
    valeurs = new Object[nbChamps];
  }

  public Object getValeur(int i)
  {
    return valeurs[i];
  }

  public String getValueAsString(int i)
  {
    return valeurs[i].toString();
  }

  public void setValeur(int i, Object o) throws IndexOutOfBoundsException
  {
    valeurs[i] = o;
  }

  /**
   * Each char is cast to one byte, dropping its high bits. The values {"AB", "7"} give the flag
   * byte then 'A', 'B', '7', four bytes in all.
   */
  public byte[] toBytes() {
    String s = toString();
    char[] c = s.toCharArray();
    byte[] b = new byte[c.length+1];
    b[0] = valid;
    for(int i=0; i < c.length; i++) {
      b[i+1] = (byte)c[i];
    }
    return b;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer((char)valid);
    for(int i=0;i<valeurs.length;i++) {
      sb.append(valeurs[i].toString());
    }
    return sb.toString();
  }

  public String toStringWithFieldName(DbfHeader h) throws Exception
  {
    StringBuffer sb = new StringBuffer(valid==42?"Enregistrement supprim\u00e9\r\n":"");
    for(int i=0;i < valeurs.length;i++) {
      try {
	// trim also removes the NUL padding that setfieldName adds. Any failure in this block, such as
	// a missing descriptor or a null value, is rethrown as a plain Exception naming the index.
	sb.append(h.getFieldDescriptor(i).getFieldName().trim());
	sb.append("(" + (char)h.getFieldDescriptor(i).getFieldType());
	sb.append("[" + h.getFieldDescriptor(i).getFieldLength() + "])");
	sb.append(valeurs[i].toString());
	sb.append("\r\n");
      } catch (Exception e) {
        throw new Exception("le champ d'index" + i + "n'existe pas");
      }
    }
    return sb.toString();
  }
}
