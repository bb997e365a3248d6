/*
 * Describes one storage volume: its path, a state string and whether it is removable; only the
 * path is set by the constructor.
 */
package app.util;

public class StorageInfo{  
    public String path;  
    public String state;  
    public boolean removable;  
  
    public StorageInfo(String path) {  
        this.path = path;  
    }  
  
    /**
     * Null or any other state gives false.
     */
    public boolean isMounted() {  
        return "mounted".equals(state);  
    }  
  
    @Override  
    public String toString() {  
        return "StorageInfo [path=" + path + ", state=" + state  
                + ", isRemoveable=" + removable + "]";  
    }  
}
