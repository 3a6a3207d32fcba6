/*
 * Wraps a record held on the native side: the Java object holds only refnum, and every field is
 * read and written through native getters and setters. The static block calls Beam.touch, so the
 * native library is set up before __New or any accessor runs. equals, hashCode and toString build
 * their results from the eight getters, so each call makes several native calls, and equality
 * depends on field values, not on which native object is wrapped.
 */
package beam;

import go.Seq;

import java.util.Arrays;

public final class FoundPC implements Seq.Proxy {
    static { Beam.touch(); }

    private final int refnum;

    /**
     * Allocates a new native object through __New and registers this proxy for it.
     */
    public FoundPC() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    /** Creates a proxy for an existing Go object with the given reference number. */
    public FoundPC(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override
    public boolean equals(Object o) {
        // The null test is redundant with instanceof, which is already false for null.
        if (o == null || !(o instanceof FoundPC)) {
            return false;
        }
        FoundPC that = (FoundPC)o;
        // Compares all eight fields through their getters. Two proxies for different native
        // objects with the same values are equal. String fields compare null-safely, and long and
        // boolean fields compare with ==.
        boolean eq = true;
        eq = eq && (this.getApp() == null ? (that.getApp() == null) : this.getApp().equals(that.getApp()));
        eq = eq && (this.getV() == that.getV());
        eq = eq && (this.getID() == null ? (that.getID() == null) : this.getID().equals(that.getID()));
        eq = eq && (this.getName() == null ? (that.getName() == null) : this.getName().equals(that.getName()));
        eq = eq && (this.getIP() == null ? (that.getIP() == null) : this.getIP().equals(that.getIP()));
        eq = eq && (this.getPort() == that.getPort());
        eq = eq && (this.getFP() == null ? (that.getFP() == null) : this.getFP().equals(that.getFP()));
        eq = eq && (this.getUSB() == that.getUSB());
        return eq;
    }

    @Override public final int incRefnum() {
        // Raises the Go reference count before returning the number, so the native side keeps the
        // object alive for the receiver.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight values, in the same order as equals, so equal objects get equal
        // hashes. The long and boolean values are boxed into the array.
        return Arrays.hashCode(new Object[] {getApp(), getV(), getID(), getName(), getIP(), getPort(), getFP(), getUSB()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FoundPC").append("{");
        b.append("App:").append(getApp()).append(",");
        b.append("V:").append(getV()).append(",");
        b.append("ID:").append(getID()).append(",");
        b.append("Name:").append(getName()).append(",");
        b.append("IP:").append(getIP()).append(",");
        b.append("Port:").append(getPort()).append(",");
        b.append("FP:").append(getFP()).append(",");
        // A comma follows the last field too, giving output like "FoundPC{App:x,...,USB:false,}".
        b.append("USB:").append(getUSB()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();

    public final native String getApp();
    public final native void setApp(String p);

    public final native long getV();
    public final native void setV(long p);

    public final native String getID();
    public final native void setID(String p);

    public final native String getName();
    public final native void setName(String p);

    public final native String getIP();
    public final native void setIP(String p);

    public final native long getPort();
    public final native void setPort(long p);

    public final native String getFP();
    public final native void setFP(String p);

    public final native boolean getUSB();
    public final native void setUSB(boolean p);

}
