package com.example.zuizhongban;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.util.ThemeSystemBars;
import com.example.zuizhongban.util.Toast;
import com.google.gson.Gson;
import com.gyf.barlibrary.ImmersionBar;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.request.GetRequest;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SelectPicActivity extends AppCompatActivity {

    private RecyclerView rv;
    private TextView tv1;
    private List<String> list;
    private UserBean userBeans;



    public SelectPicActivity(){
        super();
        list = new ArrayList<String>();
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pic);

        ImmersionBar.with(this).init();
        ThemeSystemBars.apply(this);

        rv = findViewById(R.id.rv);
        tv1 = findViewById(R.id.tv1);
        rv.setLayoutManager(new GridLayoutManager(SelectPicActivity.this,2));
        SelectPicAdapter adapter = new SelectPicAdapter(R.layout.item_slelect_pic, list);
        rv.setAdapter(adapter);

        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userBeans == null) return; // the info has not arrived (yet)
                EventBus.getDefault().post(userBeans);
                finish();
            }
        });
        ListBean.UsersBean bean = (ListBean.UsersBean) getIntent().getSerializableExtra("bean");
        // on failure the request is retried once
        ((GetRequest) EasyHttp.get("api/get_info")
                .params("uid",""+bean.getUid())
                .headers("Authorization", "Bearer " + MyApplication.mUserBean.getAccess_token())
                .timeStamp(true))
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {

                        ((GetRequest) EasyHttp.get("api/get_info")
                                .params("uid",""+bean.getUid())
                                .headers("Authorization", "Bearer " + MyApplication.mUserBean.getAccess_token())
                                .timeStamp(true))
                                .execute(new SimpleCallBack<String>() {
                                    @Override
                                    public void onError(ApiException e) {
                                        Toast.makeText(SelectPicActivity.this, "获取图片失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                                        tv1.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        try {
                                            Gson gson = new Gson();
                                            userBeans = gson.fromJson(response, UserBean.class);
                                            UserBean.UserDataBean data = userBeans.getUser();
                                            String img1 = data.getImage1();
                                            String img2 = data.getImage2();
                                            Log.e("hao",img1+"---"+img2);
                                            if(img1==null||"".equals(img1)){
                                                tv1.setVisibility(View.GONE);
                                            }else{
                                                list.add(img1);
                                                list.add(img2);
                                                adapter.setNewData(list);
                                                String img3 = data.getResult_image();
                                                if(img3==null||"".equals(img3)){
                                                    Toast.makeText(SelectPicActivity.this, "图片在上传处理中，请稍等几分钟再选择", Toast.LENGTH_SHORT).show();
                                                    tv1.setVisibility(View.GONE);
                                                }
                                            }

                                        } catch (Exception e) {
                                            Log.e("hao",e.toString());
                                            tv1.setVisibility(View.GONE);
                                        }

                                    }
                                });
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            Gson gson = new Gson();
                            userBeans = gson.fromJson(response, UserBean.class);
                           UserBean.UserDataBean data = userBeans.getUser();
                            String img1 = data.getImage1();
                            String img2 = data.getImage2();
                            Log.e("hao",img1+"---"+img2);
                            if(img1==null||"".equals(img1)){
                                tv1.setVisibility(View.GONE);
                            }else{
                                list.add(img1);
                                list.add(img2);
                                adapter.setNewData(list);
                                String img3 = data.getResult_image();
                                if(img3==null||"".equals(img3)){
                                    Toast.makeText(SelectPicActivity.this, "图片在上传处理中，请稍等几分钟再选择", Toast.LENGTH_SHORT).show();
                                    tv1.setVisibility(View.GONE);
                                }
                            }



                        } catch (Exception e) {
                            tv1.setVisibility(View.GONE);
                        }

                    }
                });




    }
}
