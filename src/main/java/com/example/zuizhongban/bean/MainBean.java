package com.example.zuizhongban.bean;

/** A voice role from getVoiceList: nick is the conversion voice, name and pic are shown. */
public class MainBean {
    private String nick;
    private String name;
    private String pic;
    private boolean select;

    public String getNick() {
        return nick;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
