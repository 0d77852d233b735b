/*
 * Wraps one 32-byte field descriptor and reads or writes its items at fixed offsets: name at 0 to
 * 10, type at 11, displacement as an int at 12, length at 16, decimal count at 17 and index flag
 * at 31. The six-argument constructor fills these from plain values. The buffer constructor adopts
 * bytes already read, which is how DbfHeader.read builds descriptors.
 */
package fr.solrenor.formats.shapefile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FieldDescriptor
{
  /**
   * Only this default buffer is little-endian. A wrapped buffer keeps its own order, and that
   * order then governs getDisplacement.
   */
  ByteBuffer fieldDesc = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);

  public FieldDescriptor() {
  }

  public FieldDescriptor(ByteBuffer bb) {
    this.fieldDesc = bb;
  }

  /**
   * A null name gets the fixed default name, and any type outside the list below is stored as
   * 0x43. Length, decimal count and index flag are cast to byte, so a length of 300 is stored as
   * 44 (300 - 256).
   */
  public FieldDescriptor(String fieldName, char fieldType, int displacement, int fieldLength, int decimalNumber, int fieldInIndex) {
    if(fieldName == null)
      setfieldName("Champ      ");
    else
      setfieldName(fieldName);
    if (fieldType ==  'C'      //character
	  || fieldType ==  'D'    //date
	  || fieldType ==  'F'    //float
	  || fieldType ==  'N'    //number
	  || fieldType ==  'L'    //logical
	  || fieldType ==  'M'    //memo
	  || fieldType ==  'V'
	  || fieldType ==  'P'
	  || fieldType ==  'B'
	  || fieldType ==  'G'
	  || fieldType ==  (byte)0x32
	  || fieldType ==  (byte)0x34
	  || fieldType ==  (byte)0x38)
      setFieldType((byte)fieldType);
    else
      setFieldType((byte)0x43);
    setDisplacement(displacement);
    setFieldLength((byte)fieldLength);
    setDecimalNb((byte) decimalNumber);
    setFieldInIndex((byte) fieldInIndex);
  }

  public String getFieldName() {
    fieldDesc.rewind();
    return new String( new byte[]{ fieldDesc.get(0), fieldDesc.get(1), fieldDesc.get(2), fieldDesc.get(3), fieldDesc.get(4), fieldDesc.get(5), fieldDesc.get(6), fieldDesc.get(7), fieldDesc.get(8), fieldDesc.get(9), fieldDesc.get(10)});
  }

  /**
   * Eleven NULs are appended and the string is cut to 11 chars, so "AREA" becomes AREA plus seven
   * NUL bytes. Longer names lose their tail, and only the first 11 bytes of the default-charset
   * encoding are stored.
   */
  public void setfieldName(String fieldName) {
    fieldName = fieldName + "\0\0\0\0\0\0\0\0\0\0\0";
    fieldName = fieldName.substring(0,11);
    fieldDesc.put(0, fieldName.getBytes()[0]);
    fieldDesc.put(1, fieldName.getBytes()[1]);
    fieldDesc.put(2, fieldName.getBytes()[2]);
    fieldDesc.put(3, fieldName.getBytes()[3]);
    fieldDesc.put(4, fieldName.getBytes()[4]);
    fieldDesc.put(5, fieldName.getBytes()[5]);
    fieldDesc.put(6, fieldName.getBytes()[6]);
    fieldDesc.put(7, fieldName.getBytes()[7]);
    fieldDesc.put(8, fieldName.getBytes()[8]);
    fieldDesc.put(9, fieldName.getBytes()[9]);
    fieldDesc.put(10, fieldName.getBytes()[10]);
  }

  public byte getFieldType() {
    fieldDesc.rewind();
    return fieldDesc.get(11);
  }

  public void setFieldType(byte fieldType) {
    fieldDesc.put(11, fieldType);
  }

  public int getDisplacement() {
    fieldDesc.rewind();
    return fieldDesc.getInt(12);
  }

  public void setDisplacement(int displacement) {
    fieldDesc.putInt(12, displacement);
  }

  /**
   * Returned as a signed byte, so a stored length of 200 reads as -56, which DbfFile's field check
   * rejects.
   */
  public byte getFieldLength() {
    fieldDesc.rewind();
    return fieldDesc.get(16);
  }

  public void setFieldLength(byte fieldLength) {
    fieldDesc.put(16, fieldLength);
  }

  public byte getDecimalNb() {
    fieldDesc.rewind();
    return fieldDesc.get(17);
  }

  public void setDecimalNb(byte decimalNb) {
    fieldDesc.put(17, decimalNb);
  }

  public byte getFieldInIndex() {
    fieldDesc.rewind();
    return fieldDesc.get(31);
  }

  public void setFieldInIndex(byte fieldInIndex) {
    fieldDesc.put(31,fieldInIndex);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getFieldName()).append("\n");
    sb.append((char)getFieldType()).append("\n");
    sb.append(getDisplacement()).append("\n");
    sb.append(getFieldLength()).append("\n");
    sb.append(getDecimalNb()).append("\n");
    sb.append(getFieldInIndex()).append("\n");
    return sb.toString();
  }
}
