/*
 * JNA mapping of the native UsbHidApi library: the interface's methods bind by name to exported
 * functions, and the nested structures describe the per-device records that GetList fills. Most
 * calls come in two forms. One is deprecated and takes ByteByReference; the other takes a
 * ByteBuffer or IntBuffer, which JNA passes as a pointer to its memory so the native side can
 * write strings and lengths into it. mdeviceList holds its strings inline as fixed byte arrays,
 * while mdeviceList2 holds them as pointers, and the GetList overloads differ only in how the
 * device records are passed.
 */
package com.quatatec.receiver;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

interface HIDDevice extends Library {
    /**
     * Loaded once, the first time the interface is initialized; every caller shares this proxy.
     */
    HIDDevice INSTANCE = Native.loadLibrary("UsbHidApi",HIDDevice.class);

    int SetInstance(int instance);
    @Deprecated
    int GetLibVersion(ByteByReference version);
    /**
     * The buffer must be large enough for whatever the library writes, because JNA passes only its
     * address, not its capacity.
     */
    int GetLibVersion(ByteBuffer version);

    void ShowVersion();

    /**
     * JNA passes the array as a pointer and copies native writes back into it after the call.
     */
    int Read(byte[]data);
    void CloseRead();
    void CloseWrite();

    int Write(byte[]data);

    @Deprecated
    void GetReportLengths(IntByReference input, IntByReference output);
    void GetReportLengths(IntBuffer input, IntBuffer output);

    void SetCollection(int collection);
    int GetCollection();

    void SetInterface(int interfaceNumber);
    int GetInterface();

    @Deprecated
    int Open(int vendorId, int productId, ByteByReference deviceName, ByteByReference manufacturer, ByteByReference serialNumber, int interfaceNumber);
    /**
     * Takes vendor id before product id, the reverse of the GetList overloads.
     */
    int Open(int vendorId, int productId, ByteBuffer deviceName, ByteBuffer manufacturer, ByteBuffer serialNumber, int interfaceNumber);

    @Deprecated
    int GetList(int productId,int vendorId, ByteByReference deviceName, ByteByReference manufacturer,ByteByReference serialNumber,mdeviceList2 mdeviceList, int maxDevices);
    /**
     * JNA passes a Structure argument such as this one by reference unless it implements
     * Structure.ByValue.
     */
    int GetList(int productId,int vendorId, ByteBuffer deviceName, ByteBuffer manufacturer,ByteBuffer serialNumber,mdeviceList2 mdeviceList, int maxDevices);

    int CUsbHidApi();
    int CUsbHidApiDestructor();

    /**
     * Inline layout: 50 + 50 + 20 = 120 bytes of strings, followed by six 4-byte ints, for 144
     * bytes in all; since 120 is a multiple of 4, no padding is needed before VendorID. Changing
     * an array size or the field order shifts every later offset and misreads the native data.
     */
    public static class mdeviceList extends Structure {
        /**  * C type : dataByte [50]  */
        public byte[] DeviceName = new byte[50];
        /**  * C type : dataByte [50]  */
        public byte[] Manufacturer = new byte[50];
        /**  * C type : dataByte [20]  */
        public byte[] SerialNumber = new byte[20];
        /** C type : int */
        public int VendorID;
        /** C type : int */
        public int ProductID;
        /** C type : int */
        public int InputReportLen;
        /** C type : int */
        public int OutputReportLen;
        /** C type : int */
        public int Interface;
        /** C type : int */
        public int Collection;
        public mdeviceList() {
            super();
        }
        /**
         * Stores the given arrays themselves, so later changes the caller makes to them show up in
         * this structure's fields.
         */
        @SuppressWarnings("unchecked")
        public mdeviceList(byte[] DeviceName, byte[] Manufacturer, byte[] SerialNumber, int VendorID, int ProductID, int InputReportLen, int OutputReportLen, int Interface, int Collection) {
            super();
            this.DeviceName = DeviceName;
            this.Manufacturer = Manufacturer;
            this.SerialNumber = SerialNumber;
            this.VendorID = VendorID;
            this.ProductID = ProductID;
            this.InputReportLen = InputReportLen;
            this.OutputReportLen = OutputReportLen;
            this.Interface = Interface;
            this.Collection = Collection;
        }
        /**  * If there is customized field, please override this methods:  * read  firstly, then update customized field;  * and write firstly,  then write customized field.  */
        public mdeviceList(Pointer peer, int byteAlignment) {
            super();
            // Maps this structure onto existing native memory at peer instead of allocating new
            // memory, and read() then copies that memory into the Java fields; the int argument is
            // used as the offset into peer.
            useMemory(peer, byteAlignment);
            read();
        }

        /**
         * Shares src's native memory and reads it, so both objects view the same bytes; field
         * changes on src that were never written to memory are not seen.
         */
        public mdeviceList(mdeviceList src) {
            this(src.getPointer(), 0);
        }


        /**
         * ByReference marks the structure to be passed or embedded as a pointer, and ByValue as an
         * inline copy; JNA checks these marker interfaces when marshalling.
         */
        public static class ByReference extends mdeviceList implements Structure.ByReference {
            public ByReference() {
                super();
            }
            /**
             * Like the copy constructor, this views src's memory instead of duplicating it.
             */
            public ByReference(mdeviceList src) {
                super(src.getPointer(), 0);
            }
            public ByReference(byte[] DeviceName, byte[] Manufacturer, byte[] SerialNumber, int VendorID, int ProductID, int InputReportLen, int OutputReportLen, int Interface, int Collection) {
                super();
                this.DeviceName = DeviceName;
                this.Manufacturer = Manufacturer;
                this.SerialNumber = SerialNumber;
                this.VendorID = VendorID;
                this.ProductID = ProductID;
                this.InputReportLen = InputReportLen;
                this.OutputReportLen = OutputReportLen;
                this.Interface = Interface;
                this.Collection = Collection;
            }
        }
        /**
         * Used where the native signature takes the structure itself rather than a pointer to it.
         */
        public static class ByValue extends mdeviceList implements Structure.ByValue {
            public ByValue() {
                super();
            }
            public ByValue(mdeviceList src) {
                super(src.getPointer(), 0);
            }
            public ByValue(byte[] DeviceName, byte[] Manufacturer, byte[] SerialNumber, int VendorID, int ProductID, int InputReportLen, int OutputReportLen, int Interface, int Collection) {
                super();
                this.DeviceName = DeviceName;
                this.Manufacturer = Manufacturer;
                this.SerialNumber = SerialNumber;
                this.VendorID = VendorID;
                this.ProductID = ProductID;
                this.InputReportLen = InputReportLen;
                this.OutputReportLen = OutputReportLen;
                this.Interface = Interface;
                this.Collection = Collection;
            }
        }
    }

    @Deprecated
    int GetList(int productId,int vendorId,ByteByReference deviceName, ByteByReference manufacturer,ByteByReference serialNumber,mdeviceList devices,int maxDevices);
    int GetList(int productId,int vendorId,ByteBuffer deviceName, ByteBuffer manufacturer,ByteBuffer serialNumber,mdeviceList devices,int maxDevices);
    /**
     * Passes the array as a single block of consecutive records, the layout that Structure.toArray
     * produces.
     */
    int GetList(int productId,int vendorId,ByteBuffer deviceName, ByteBuffer manufacturer,ByteBuffer serialNumber,mdeviceList[] devices,int maxDevices);

    /**
     * JNA gives the native side the address of a pointer slot; after the call, the stored pointer
     * is read with getValue().
     */
    int GetList(int productId,int vendorId,ByteBuffer deviceName, ByteBuffer manufacturer,ByteBuffer serialNumber,PointerByReference devices,int maxDevices);

    /**
     * Same fields as mdeviceList, but the three strings are char* pointers, so the ints start
     * after three pointer-sized slots: 12 bytes with 4-byte pointers, or 24 with 8-byte ones.
     */
    public static class mdeviceList2 extends Structure {
        /**  * C type : char*  */
        public ByteByReference DeviceName;
        /**  * C type : char*  */
        public ByteByReference Manufacturer;
        /**  * C type : char*  */
        public ByteByReference SerialNumber;
        /** C type : int */
        public int VendorID;
        /** C type : int */
        public int ProductID;
        /** C type : int */
        public int InputReportLen;
        /** C type : int */
        public int OutputReportLen;
        /** C type : int */
        public int Interface;
        /** C type : int */
        public int Collection;
        public mdeviceList2() {
            super();
        }
        @SuppressWarnings("unchecked")
        public mdeviceList2(ByteByReference DeviceName, ByteByReference Manufacturer, ByteByReference SerialNumber, int VendorID, int ProductID, int InputReportLen, int OutputReportLen, int Interface, int Collection) {
            super();
            this.DeviceName = DeviceName;
            this.Manufacturer = Manufacturer;
            this.SerialNumber = SerialNumber;
            this.VendorID = VendorID;
            this.ProductID = ProductID;
            this.InputReportLen = InputReportLen;
            this.OutputReportLen = OutputReportLen;
            this.Interface = Interface;
            this.Collection = Collection;
        }
        /**  * If there is customized field, please override this methods:  * read  firstly, then update customized field;  * and write firstly,  then write customized field.  */
        public mdeviceList2(Pointer peer, int byteAlignment) {
            super();
            useMemory(peer, byteAlignment);
            read();
        }

        public mdeviceList2(mdeviceList2 src) {
            this(src.getPointer(), 0);
        }

        public static class ByReference extends mdeviceList2 implements Structure.ByReference {
            public ByReference() {
                super();
            }

            public ByReference(mdeviceList2 d) {
                super(d.getPointer(), 0);
            }

            public ByReference(ByteByReference DeviceName, ByteByReference Manufacturer, ByteByReference SerialNumber, int VendorID, int ProductID, int InputReportLen, int OutputReportLen, int Interface, int Collection) {
                super();
                this.DeviceName = DeviceName;
                this.Manufacturer = Manufacturer;
                this.SerialNumber = SerialNumber;
                this.VendorID = VendorID;
                this.ProductID = ProductID;
                this.InputReportLen = InputReportLen;
                this.OutputReportLen = OutputReportLen;
                this.Interface = Interface;
                this.Collection = Collection;
            }
        }
        public static class ByValue extends mdeviceList2 implements Structure.ByValue {
            public ByValue() {
                super();
            }
            public ByValue(mdeviceList2 src) {
                super(src.getPointer(), 0);
            }
            public ByValue(ByteByReference DeviceName, ByteByReference Manufacturer, ByteByReference SerialNumber, int VendorID, int ProductID, int InputReportLen, int OutputReportLen, int Interface, int Collection) {
                super();
                this.DeviceName = DeviceName;
                this.Manufacturer = Manufacturer;
                this.SerialNumber = SerialNumber;
                this.VendorID = VendorID;
                this.ProductID = ProductID;
                this.InputReportLen = InputReportLen;
                this.OutputReportLen = OutputReportLen;
                this.Interface = Interface;
                this.Collection = Collection;
            }
        }
    }

}
