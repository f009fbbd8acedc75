/*
 * BLTag holding String data under a byte tag.
 */
package shz.core.model.tag.bxx;

/**
 * 字符串标签<br>
 */
public final class BStringTag extends BLTag<String>{
    public BStringTag(){}
    
    public BStringTag(byte tag,String data){
        super(tag,data);
    }
}
