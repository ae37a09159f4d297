package info.wellavan.launcher7.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * a folder of applications, kept in the file "folders"
 */
public class FolderItem implements Serializable {

  private static final long serialVersionUID = 1L;

  public long id;
  public String name;
  public List<FolderContent> contents = new ArrayList<FolderContent>();
  public boolean isAddItem;
}
