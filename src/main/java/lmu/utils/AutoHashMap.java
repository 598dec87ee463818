/*
 * A HashMap that fills in missing values on lookup: each getOrCreate returns the value stored for
 * a key, or else builds one with the creator given to the constructor, stores it under the key and
 * returns it. Each constructor sets exactly one of the four creator fields, chosen by how many
 * arguments the factory takes. The fixed-arity getOrCreate overloads use their matching creator
 * and otherwise fall back to the varargs one.
 */
package lmu.utils;

import java.util.HashMap;

public class AutoHashMap<A, B> extends HashMap<A, B> {
    Creator <B> creator;
    Creator1 <B> creator1;
    Creator2 <B> creator2;
    Creator3 <B> creator3;

    public interface Creator3 <B>
    {
        public B create(Object data1, Object data2);
    }
    public interface Creator2 <B>
    {
        public B create(Object data);
    }
    public interface Creator1 <B>
    {
        public B create();
    }

    public interface Creator <B>
    {
        public B create(Object... args);
    }
    public AutoHashMap (Creator1 <B> creator)
    {
        this.creator1 = creator;
    }

    public AutoHashMap (Creator2 <B> creator)
    {
        this.creator2 = creator;
    }
    public AutoHashMap (Creator3 <B> creator)
    {
        this.creator3 = creator;
    }

    public AutoHashMap (Creator <B> creator)
    {
        this.creator = creator;
    }

    /**
     * Only the creator matching the constructor used is non-null; a map built with the varargs creator
     * serves every arity, otherwise calling a getOrCreate of another arity throws NullPointerException.
     */
    public B getOrCreate(A key, Object data)
    {
        // A key mapped to null counts as absent, so its value is created again and overwrites the
        // stored null.
        B value = this.get(key);
        if (value != null)
            return value;
        this.put(key, value = creator2 != null ? creator2.create(data) : creator.create(data));
        return value;

    }
    public B getOrCreate(A key, Object data, Object data2)
    {
        B value = this.get(key);
        if (value != null)
            return value;
        this.put(key, value = creator3 != null ? creator3.create(data, data2) : creator.create(data, data2));
        return value;

    }

    /**
     * Java binds one or two extra arguments, or none, to the fixed-arity overloads, so this one is
     * reached only with three or more extra arguments or an explicit Object array.
     */
    public B getOrCreate(A key, Object... createData)
    {
        B value = this.get(key);
        if (value != null)
            return value;
        this.put(key, value = creator.create(createData));
        return value;

    }

    public B getOrCreate(A key)
    {
        B value = this.get(key);
        if (value != null)
            return value;
        this.put(key, value = creator1 != null ? creator1.create() : creator.create());
        return value;

    }



	
}
