/*
 * Keeps the fixed 32-byte part of a DBF header in one buffer and reads or sets each item with
 * absolute gets and puts at fixed offsets, so the buffer's position does not matter to the getters
 * and setters. Field descriptors are held in a separate array. read fills the buffer from a
 * channel, works out the descriptor count from the stored header size, and reads one 32-byte block
 * per descriptor. write sends the buffer out again, followed by each descriptor's block. DbfFile
 * takes record size and record count from here to split its records.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.util.Calendar;
import java.util.Date;

public class DbfHeader 
{
  /**
   * Offsets used below: 0 type; 1 to 3 year offset, month and day; 4 record count (int); 8 header
   * size and 10 record size (shorts); 14 transaction flag; 15 encryption flag; 28 index flag; 29
   * language driver id.
   */
  ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
  FieldDescriptor[] fieldDescriptors;
  byte headerTerminator = 0x0D;

  public DbfHeader() {
  }

  /**
   * Wraps the given buffer without copying it. Its byte order decides how the int and short items
   * decode, and read passes a little-endian one.
   */
  public DbfHeader(ByteBuffer bb) {
    this.header = bb;
  }

  /**
   * The type is checked first, so a bad type stops construction before any other item is set.
   * Calendar months count from 0, hence the +1, and the year is stored as its offset from 1900.
   * Every int argument is cast down and keeps only its low bytes. fieldDescriptors stays null
   * here, and write and toString need it set.
   */
  public DbfHeader(int dbfType, Date date, int recordNb, int headerSize, int recordSize, int languageDriverId) {
    try {
      setType((byte) dbfType);
    } catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    setDate((byte)(cal.get(Calendar.DAY_OF_MONTH)),
            (byte)(cal.get(Calendar.MONTH)+1),
            (byte)(cal.get(Calendar.YEAR)-1900));
    setRecordNb(recordNb);
    setHeaderSize((short) headerSize);
    setRecordSize((short) recordSize);
    setLanguageDriverId((byte) languageDriverId);
  }

  public byte getType() {
    header.rewind();
    return header.get();
  }

  public void setType(byte type) throws Exception {
    // Any type outside this list throws; the constructor passes that on as an
    // IllegalArgumentException.
    if( type != (byte)0x03 && type != (byte)0x04 
        && type != (byte)0x05 && type != (byte)0x43 && type != (byte)0xB3 
        && type != (byte)0x83 && type != (byte)0x8B && type != (byte)0x8E && type != (byte)0xF5 )
      throw new Exception("Type de fichier inconnu");
    header.put(0, type);
  }

  public String getDate() {
    header.rewind();
    // Prints day/month/year. The year offset from 1900 is an unsigned byte.
    return header.get(3) + "/" + header.get(2) + "/" + (1900 + (header.get(1) & 0xFF));
  }

  public void setDate(byte dd, byte mm, byte yy) {
    header.put(1, yy);
    header.put(2, mm);
    header.put(3, dd);
  }

  public int getRecordNb() {
    header.rewind();
    return header.getInt(4);
  }

  public void setRecordNb(int recordNb) {
    header.putInt(4,recordNb);
  }

  public short getHeaderSize() {
    header.rewind();
    return header.getShort(8);
  }

  public void setHeaderSize(short headerSize) {
    header.putShort(8,headerSize);
  }

  /**
   * Returned as a signed short, so a stored size above 32767 comes back negative, which
   * DbfFile.read and readNext reject.
   */
  public short getRecordSize() {
    header.rewind();
    return header.getShort(10);
  }

  public void setRecordSize(short recordSize) {
    header.putShort(10, recordSize);
  }

  public short getTransactionFlag() {
    header.rewind();
    return header.get(14);
  }

  public void setTransactionFlag(byte transactionFlag) {
    header.put(14, transactionFlag);
  }

  public short getEncryptionFlag() {
    header.rewind();
    return header.get(15);
  }

  public void setEncryptionFlag(byte encryptionFlag) {
    header.put(15, encryptionFlag);
  }

  public short getIndexFlag() {
    header.rewind();
    return header.get(28);
  }

  public void setIndexFlag(byte indexFlag) {
    header.put(28, indexFlag);
  }

  public short getLanguageDriverId() {
    header.rewind();
    return header.get(29);
  }

  public void setLanguageDriverId(byte languageDriverId) {
    header.put(29, languageDriverId);
  }

  public FieldDescriptor[] getFieldDescriptors() {
    return fieldDescriptors;
  }

  /**
   * Only the upper bound is tested. A negative index reaches the array and throws
   * ArrayIndexOutOfBoundsException.
   */
  public FieldDescriptor getFieldDescriptor(int i) throws Exception {
    if (i < fieldDescriptors.length)
      return fieldDescriptors[i];
    else
      throw new Exception("point does not exists (index is too high)");
  }

  public void setFieldDescriptors(FieldDescriptor[] fieldDescriptors) {
    this.fieldDescriptors = fieldDescriptors;
  }

  public void setFieldDescriptor(int i, FieldDescriptor fieldDescriptor) throws Exception {
    if (i < fieldDescriptors.length)
      fieldDescriptors[i] = fieldDescriptor;
    else
      throw new Exception("point does not exists (index is too high)");
  }

  public static DbfHeader read(ByteChannel bc) throws IOException, Exception {
    ByteBuffer bb = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
    try {
      bc.read(bb);
    } catch (IOException ioe) {
      throw ioe;
    }
    DbfHeader header = new DbfHeader(bb);
    // Integer division drops any remainder. A header size of 97 gives 97 / 32 - 1 = 2 descriptors,
    // and a size below 32 gives -1 and is rejected.
    int nbFields = header.getHeaderSize() / 32 - 1;
    if (nbFields < 0) {
      throw new IOException("Invalid header size in DBF header");
    }
    header.fieldDescriptors = new FieldDescriptor[nbFields];
    ByteBuffer[] bbs = new ByteBuffer[nbFields];
    for(int i=0; i<nbFields; i++) {
      try {
        bbs[i] = ByteBuffer.allocate(32);
	bbs[i].rewind();
	bc.read(bbs[i]);
	header.setFieldDescriptor(i, new FieldDescriptor(bbs[i]));
      } catch (IOException ioe) {
        throw ioe;
      } catch (Exception e) {
        throw e;
      }
    }
    // The byte after the last descriptor is left in the channel. DbfFile.read and readHeader
    // consume it with a one-byte read.
    return header;
  }

  public void write(ByteChannel bc) throws IOException {
    header.rewind();
    try {
      bc.write(header);
      for(int i=0; i<fieldDescriptors.length; i++) {
        fieldDescriptors[i].fieldDesc.rewind();
	bc.write(fieldDescriptors[i].fieldDesc);
      }
      ByteBuffer end = ByteBuffer.allocate(1);
      end.put(headerTerminator);
      bc.write(end);
    } catch (IOException ioe) {
      throw ioe;
    }
  }
  
  /**
   * Prints one item per line in offset order, then each descriptor's own multi-line text. It needs
   * fieldDescriptors to be set.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getType()).append("\n");
    sb.append(getDate()).append("\n");
    sb.append(getRecordNb()).append("\n");
    sb.append(getHeaderSize()).append("\n");
    sb.append(getRecordSize()).append("\n");
    sb.append(getTransactionFlag()).append("\n");
    sb.append(getEncryptionFlag()).append("\n");
    sb.append(getIndexFlag()).append("\n");
    sb.append(getLanguageDriverId()).append("\n");
    for(int i=0; i<fieldDescriptors.length;i++) {
      sb.append(fieldDescriptors[i].toString()).append("\n");
    }
    return sb.toString();
  }
}
