/*
 * Fetches one user's info for the uid passed in the "bean" extra and shows that user's two images
 * in a two-column grid; the confirm button posts the parsed UserBean on the EventBus and closes
 * the screen. Each request carries the application's access token as a Bearer header, and either
 * success handler parses the JSON with Gson into the userBean field, which the click listener
 * later reads. The confirm button is hidden when the request fails twice, when parsing throws,
 * when the first image is empty, or when the result image is missing.
 */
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

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SelectPicActivity extends AppCompatActivity {

    private RecyclerView rv;
    private TextView tvConfirm;
    /**
     * Image strings shown by the grid; the adapter receives this same instance in onCreate and the
     * success handlers append to it, so it must exist before onCreate runs.
     */
    private List<String> list;
    /**
     * Assigned by Gson before the images are checked, so it can be non-null even in the cases
     * where the confirm button ends up hidden.
     */
    private UserBean userBean;



    /**
     * Creates the list here so that the adapter built in onCreate and the request callbacks share
     * one instance.
     */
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
        tvConfirm = findViewById(R.id.tv1);
        // With two spans, the two images added on success fill a single row side by side.
        rv.setLayoutManager(new GridLayoutManager(SelectPicActivity.this,2));
        // Starts with the empty list; items appear only after setNewData runs in a success
        // handler.
        SelectPicAdapter adapter = new SelectPicAdapter(R.layout.item_slelect_pic, list);
        rv.setAdapter(adapter);

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userBean == null) return; // the info has not arrived (yet)
                // Any EventBus subscriber for UserBean gets the full parsed response; the screen
                // then closes.
                EventBus.getDefault().post(userBean);
                finish();
            }
        });
        // Expects a Serializable ListBean.UsersBean under "bean"; its uid selects whose info is
        // requested.
        ListBean.UsersBean bean = (ListBean.UsersBean) getIntent().getSerializableExtra("bean");
        // on failure the request is retried once
        EasyHttp.get("api/get_info")
                .params("uid",""+bean.getUid())
                .headers("Authorization", "Bearer " + MyApplication.mUserBean.getAccess_token())
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    // Repeats the identical request once; only a failure of this second request
                    // shows the network toast.
                    @Override
                    public void onError(ApiException e) {

                        EasyHttp.get("api/get_info")
                                .params("uid",""+bean.getUid())
                                .headers("Authorization", "Bearer " + MyApplication.mUserBean.getAccess_token())
                                .timeStamp(true)
                                .execute(new SimpleCallBack<String>() {
                                    @Override
                                    public void onError(ApiException e) {
                                        Toast.makeText(SelectPicActivity.this, "获取图片失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                                        tvConfirm.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        // Same parsing as the first request's success path, except
                                        // that exceptions are also logged here.
                                        try {
                                            Gson gson = new Gson();
                                            userBean = gson.fromJson(response, UserBean.class);
                                            UserBean.UserDataBean data = userBean.getUser();
                                            String img1 = data.getImage1();
                                            String img2 = data.getImage2();
                                            Log.e("hao",img1+"---"+img2);
                                            // A null or empty first image means there is nothing
                                            // to pick: no items are added and the button is
                                            // hidden.
                                            if(img1==null||"".equals(img1)){
                                                tvConfirm.setVisibility(View.GONE);
                                            }else{
                                                // Both images are added together, so a successful
                                                // response always yields a two-item grid.
                                                list.add(img1);
                                                list.add(img2);
                                                adapter.setNewData(list);
                                                String resultImage = data.getResult_image();
                                                // Images are still shown but cannot be confirmed
                                                // until the result image exists; the toast asks the
                                                // user to wait and choose later.
                                                if(resultImage==null||"".equals(resultImage)){
                                                    Toast.makeText(SelectPicActivity.this, "图片在上传处理中，请稍等几分钟再选择", Toast.LENGTH_SHORT).show();
                                                    tvConfirm.setVisibility(View.GONE);
                                                }
                                            }

                                        } catch (Exception e) {
                                            // Reached when the JSON cannot be parsed or getUser
                                            // returns null.
                                            Log.e("hao",e.toString());
                                            tvConfirm.setVisibility(View.GONE);
                                        }

                                    }
                                });
                    }

                    @Override
                    public void onSuccess(String response) {
                        // A null or empty first image hides the button without adding items;
                        // otherwise both images go into the grid and a missing result image shows
                        // the wait toast and hides the button.
                        try {
                            Gson gson = new Gson();
                            userBean = gson.fromJson(response, UserBean.class);
                           UserBean.UserDataBean data = userBean.getUser();
                            String img1 = data.getImage1();
                            String img2 = data.getImage2();
                            Log.e("hao",img1+"---"+img2);
                            if(img1==null||"".equals(img1)){
                                tvConfirm.setVisibility(View.GONE);
                            }else{
                                list.add(img1);
                                list.add(img2);
                                adapter.setNewData(list);
                                String resultImage = data.getResult_image();
                                if(resultImage==null||"".equals(resultImage)){
                                    Toast.makeText(SelectPicActivity.this, "图片在上传处理中，请稍等几分钟再选择", Toast.LENGTH_SHORT).show();
                                    tvConfirm.setVisibility(View.GONE);
                                }
                            }



                        } catch (Exception e) {
                            // Any parse failure, including a response without a user object,
                            // simply hides the button.
                            tvConfirm.setVisibility(View.GONE);
                        }

                    }
                });




    }
}
