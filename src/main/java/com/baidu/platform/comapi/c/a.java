/*
 * Keeps one shared instance that packs user ids, coordinates and paging options into Bundles and
 * passes them to the object held in a_4. Each request returns false when its input fails the
 * checks or a_4 is null. a() builds the instance under a class lock and publishes it only after
 * the constructor and f() have run. The constructor registers the handler c with the engine under
 * code 30000, and d() removes that registration and drops the instance, so the next a() starts
 * fresh. Listeners go to the shared static b.
 */
package com.baidu.platform.comapi.c;

import android.os.Bundle;
import android.os.Handler;

import com.baidu.mapapi.model.LatLng;

public class a
{

    /**
     * Volatile so the unlocked first check in a() sees either null or an instance assigned after
     * setup finished; d() also reads and clears it.
     */
    private static volatile a d = null;
    private static Handler c = null;
    private com.baidu.platform.comjni.map.radar.a a_4;
    static d b = null;

    private a()
    {
        a_4 = null;
        b = new d();
        c = new b(this);
        com.baidu.platform.comjni.engine.a.a(30000, c);
        b.a(this);
    }

    public static a a()
    {
        if(d == null)
        {
            synchronized(a.class)
            {
                if(d == null)
                {
                    // The instance is set up in a local and assigned to d last, so other threads
                    // never get it before f() has run. If f() fails, the instance is still stored
                    // with a_4 null, so every request method returns false and c() returns null
                    // until d() resets it.
                    a inst = new a();
                    inst.f();
                    d = inst;
                }
            }
        }
        return d;
    }

    // Creates the native radar object; a zero handle means creation failed.
    private boolean f()
    {
        if(a_4 == null)
        {
            a_4 = new com.baidu.platform.comjni.map.radar.a();
            if(a_4.a() == 0L)
            {
                a_4 = null;
                return false;
            }
        }
        return true;
    }

    public void a(c listener)
    {
        b.a(listener);
    }

    public boolean a(String uid)
    {
        // An empty id is rejected the same way as null, before any Bundle is built.
        if(uid == null || uid.equals(""))
            return false;
        Bundle bundle = new Bundle();
        bundle.putString("user_id", uid);
        return a_4 != null && a_4.b(bundle);
    }

    public boolean a(String uid, LatLng ll, int range, int page_index, int page_size, int sort_type, int sortrule, String time_interval)
    {
        if(uid == null || uid.equals("") || ll == null)
            return false;
        // Only the radius is range-checked: zero or negative is refused. Page index, page size and
        // the sort values pass through as given, and time_interval is not checked.
        if(range <= 0)
            return false;
        Bundle bundle = new Bundle();
        bundle.putString("user_id", uid);
        // locx carries longitude and locy latitude, so the keys follow x/y map axes rather than
        // LatLng's latitude-first order.
        bundle.putDouble("locx", ll.longitude);
        bundle.putDouble("locy", ll.latitude);
        bundle.putInt("radius", range);
        bundle.putInt("pagenum", page_index);
        bundle.putInt("count", page_size);
        bundle.putInt("sortby", sort_type);
        bundle.putInt("sortrule", sortrule);
        bundle.putString("time_interval", time_interval);
        return a_4 != null && a_4.c(bundle);
    }

    public boolean a(String uid, LatLng ll, String comments)
    {
        if(uid == null || uid.equals("") || ll == null)
            return false;
        Bundle bundle = new Bundle();
        bundle.putString("user_id", uid);
        bundle.putDouble("locx", ll.longitude);
        bundle.putDouble("locy", ll.latitude);
        bundle.putString("comments", comments);
        return a_4 != null && a_4.a(bundle);
    }

    public void b()
    {
        b.a();
    }

    public String c()
    {
        return a_4 != null ? a_4.a(30002) : null;
    }

    public void d()
    {
        if(d != null)
        {
            // Mirrors the constructor's registration with the same code 30000 and the same handler
            // c.
            com.baidu.platform.comjni.engine.a.b(30000, c);
            if(d.a_4 != null)
            {
                d.a_4.b();
                d.a_4 = null;
                b.b();
                b = null;
            }
            d = null;
        }
    }

}
