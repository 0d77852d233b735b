package fr.solrenor.formats.shapefile;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory DBF table: the header plus every record, read all at once.
 */
public class DbfFile
{
  DbfHeader header;
  FieldsRecord[] records = new FieldsRecord[0];
  byte headerTerminator = 0x0D;

  public DbfFile() {
  }

  public DbfHeader getHeader() {
    return header;
  }

  public void setHeader(DbfHeader header) {
    this.header = header;
  }

  public static DbfFile read(ByteChannel bc) throws IOException, Exception {
    DbfFile dbf = new DbfFile();
    dbf.header = DbfHeader.read(bc);
    int recordLength = dbf.header.getRecordSize();
    int recordNb = dbf.header.getRecordNb();
    // The record size comes from a signed short, so a header value above 32767 reads as negative
    // and is rejected here.
    if (recordLength < 0 || recordNb < 0) {
      throw new IOException("Invalid record size or record number in DBF header");
    }
    List<FieldsRecord> recordList = new ArrayList<FieldsRecord>();
    int nbField = dbf.header.getFieldDescriptors().length;
    // The buffer holds one record: the leading flag byte plus the fields, and checkField bounds
    // each field by the capacity.
    ByteBuffer bb = ByteBuffer.allocate(recordLength).order(ByteOrder.LITTLE_ENDIAN);
    // Skips the one byte that follows the field descriptors before the first record.
    bc.read(ByteBuffer.allocate(1)); //read the separator byte
    for(int i=0;i < recordNb; i++) {
      try {
        // Each record is read whole into the cleared buffer; end-of-stream before its end is an
        // error.
        bb.clear();
        while (bb.hasRemaining()) {
          if (bc.read(bb) < 0) {
            throw new EOFException("Unexpected end of DBF file");
          }
        }
	bb.rewind();
	int offset_ = 0;
	int j;
	int length_ = 0;
	FieldsRecord record = new FieldsRecord(nbField);
	// The first byte of each record is the deletion flag: a space means valid, and 42 ('*') marks
	// a deleted record in toStringWithFieldName.
	record.valid = bb.get();  //equals space = valid record
	offset_++;
	for(j=0;j<nbField;j++) {
	  length_ = dbf.header.getFieldDescriptor(j).getFieldLength();
	  checkField(bb, offset_, length_);
          switch(dbf.header.getFieldDescriptor(j).getFieldType()) {
	    case 'C' : //Character (up to 254 characters)
	    case 'D' : //Date (YYYYMMDD)
	    case 'F' : //Decimal (as character)
	    case 'L' : //logical ('*'= true, ' '=false)
	    case 'M' : //Memo (10 digits, .DBT blocks)
	    case 'N' : //Number (up to 18 characters as Double)
	      record.valeurs[j] = new String(bb.array(), offset_, length_);
	      break;
	    case 'V' :
	      // 'V' always takes 10 bytes, whatever the declared field length, so that span is
	      // bounds-checked separately.
	      checkField(bb, offset_, 10);
	      record.valeurs[j] = new byte[]{ bb.array()[offset_  ],
						   bb.array()[offset_+1],
						   bb.array()[offset_+2],
						   bb.array()[offset_+3],
						   bb.array()[offset_+4],
						   bb.array()[offset_+5],
						   bb.array()[offset_+6],
						   bb.array()[offset_+7],
						   bb.array()[offset_+8],
						   bb.array()[offset_+9] };
	      break;
	    case 'B' : //binary
	    case 'G' : //general
	    case 'P' : //picture
	      record.valeurs[j] = new String(bb.array(), offset_, length_);
	      break;
	    case '2': //short
	      // Binary numeric types are read at an absolute offset in little-endian order, without
	      // moving the buffer position.
	      record.valeurs[j] = new Short(bb.getShort(offset_));
	      break;
	    case '4': //integer
	      record.valeurs[j] = new Integer(bb.getInt(offset_));
	      break;
	    case '8': //double
	      record.valeurs[j] = new Double(bb.getDouble(offset_));
	      break;
	    // Unknown field types fall back to the raw bytes decoded as a String.
	    default :
	      record.valeurs[j] = new String(bb.array(), offset_, length_);
	  }
	  // Fields are laid out back to back in descriptor order. For example, with lengths 10 and 4,
	  // field 0 sits at offset 1 and field 1 at offset 11.
	  offset_+=length_;
	}
	recordList.add(record);
	System.out.println(record);
      } catch (IOException ioe) {
        throw ioe;
      }
    }
    dbf.records = recordList.toArray(new FieldsRecord[recordList.size()]);
    return dbf;
  }

  /**
   * Rejects a negative length, and any field that would run past the end of the record buffer.
   */
  private static void checkField(ByteBuffer bb, int offset, int length) throws IOException {
    if (length < 0 || offset + length > bb.capacity()) {
      throw new IOException("Field exceeds record length");
    }
  }

  public void write(ByteChannel bc) throws IOException {
    header.write(bc);
    // header.write emits no terminator byte, so the 0x0D written here is the only one.
    ByteBuffer bb = ByteBuffer.allocate(1).put(headerTerminator);
    int recordLength = header.getRecordSize();
    try {
      bb.rewind();
      bc.write(bb);
      for(int i=0; i<records.length; i++) {
        // A record longer than recordLength overflows this buffer and throws a
        // BufferOverflowException.
        bb = ByteBuffer.allocate(recordLength);
	bb.put(records[i].toBytes());
	bb.rewind();
	bc.write(bb);
      }
      // 0x1A closes the file after the last record.
      bb = ByteBuffer.allocate(1).put((byte)0x1A);
      bb.rewind();
      bc.write(bb);
    } catch (IOException ioe) {
      throw ioe;
    }
  }


  //this one is used to read file record by record using readNext(bc)
  public static DbfHeader readHeader(ByteChannel bc) throws IOException, Exception {
    DbfHeader h = DbfHeader.read(bc);
    bc.read(ByteBuffer.allocate(1)); //read the separator byte
    return h;
  }

  public static FieldsRecord readNext(ByteChannel bc, DbfHeader h) throws IOException, Exception {
    int recordLength = h.getRecordSize();
    if (recordLength < 0) {
      throw new IOException("Invalid record size in DBF header");
    }
    int nbField = h.getFieldDescriptors().length;
    FieldsRecord record = null;
    // This buffer is exactly recordLength bytes, one byte smaller than the one used in read().
    ByteBuffer bb = ByteBuffer.allocate(recordLength).order(ByteOrder.LITTLE_ENDIAN);
    try {
      // A short read or end-of-stream is not checked for; the missing bytes stay zero.
      bc.read(bb);
      bb.rewind();
      int offset_ = 0;
      int j;
      int length_ = 0;
      record = new FieldsRecord(nbField);
      record.valid = bb.get();  //equals space = valid record
      offset_++;
      for(j=0;j<nbField;j++) {
	length_ = h.getFieldDescriptor(j).getFieldLength();
	checkField(bb, offset_, length_);
        switch(h.getFieldDescriptor(j).getFieldType()) {
	  case 'C' : //Character (up to 254 characters)
	  case 'D' : //Date (YYYYMMDD)
	  case 'F' : //Decimal (as character)
	  case 'L' : //logical ('*'= true, ' '=false)
	  case 'M' : //Memo (10 digits, .DBT blocks)
	  case 'N' : //Number (up to 18 characters as Double)
	    record.valeurs[j] = new String(bb.array(), offset_, length_);
	    break;
	  case 'V' :
	    checkField(bb, offset_, 10);
	    record.valeurs[j] = new byte[]{ bb.array()[offset_  ],
						 bb.array()[offset_+1],
						 bb.array()[offset_+2],
						 bb.array()[offset_+3],
						 bb.array()[offset_+4],
						 bb.array()[offset_+5],
						 bb.array()[offset_+6],
						 bb.array()[offset_+7],
						 bb.array()[offset_+8],
						 bb.array()[offset_+9] };
	    break;
	  case 'B' : //binary
	  case 'G' : //general
	  case 'P' : //picture
	    record.valeurs[j] = new String(bb.array(), offset_, length_);
	    break;
	  case '2': //short
	    record.valeurs[j] = new Short(bb.getShort(offset_));
	    break;
	  case '4': //integer
	    record.valeurs[j] = new Integer(bb.getInt(offset_));
	    break;
	  case '8': //double
	    record.valeurs[j] = new Double(bb.getDouble(offset_));
	    break;
	  // Unknown field types fall back to the raw bytes decoded as a String.
	  default :
	    record.valeurs[j] = new String(bb.array(), offset_, length_);
        }
	offset_+=length_;
      }
    } catch (IOException ioe) {
      throw ioe;
    }
    return record;
  }
}
